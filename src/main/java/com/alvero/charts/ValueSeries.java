package com.alvero.charts;

public class ValueSeries {
}
