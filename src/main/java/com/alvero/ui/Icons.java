package com.alvero.ui;

public class Icons { public Icons(com.alvero.ui.icons.IconLoader l) {} }
