package com.alvero.ui;

public class StyledTextBuilder { }
