package com.alvero.ui;

public class Wizard { }
