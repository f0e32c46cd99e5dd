package prefs;

public class Prefs {
}
