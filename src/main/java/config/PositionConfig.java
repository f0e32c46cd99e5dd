package config;

public class PositionConfig {
}
