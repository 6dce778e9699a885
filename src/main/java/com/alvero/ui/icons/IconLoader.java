package com.alvero.ui.icons;

public class IconLoader { }
