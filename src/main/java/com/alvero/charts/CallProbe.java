package com.alvero.charts;

public class CallProbe {
}
