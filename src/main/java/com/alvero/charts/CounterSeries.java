package com.alvero.charts;

public class CounterSeries {
}
