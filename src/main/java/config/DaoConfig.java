package config;

public class DaoConfig {
}
