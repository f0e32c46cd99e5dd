package generator;

public abstract class AbsDspGenerator<T0, T1, T2> {
}
