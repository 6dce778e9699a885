package com.alvero.ui;

public class SettingsModel { }
