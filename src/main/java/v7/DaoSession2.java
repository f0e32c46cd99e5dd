package v7;

public class DaoSession2 {
}
