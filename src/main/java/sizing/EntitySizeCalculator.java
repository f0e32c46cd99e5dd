package sizing;

public class EntitySizeCalculator {
}
