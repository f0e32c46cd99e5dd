package controller;

public class ActivityPresenterController {
}
