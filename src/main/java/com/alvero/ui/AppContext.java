package com.alvero.ui;

public class AppContext { public static class ConfigHolder { } }
