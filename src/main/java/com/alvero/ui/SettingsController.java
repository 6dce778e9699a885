package com.alvero.ui;

public class SettingsController { }
