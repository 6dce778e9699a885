package com.alvero.charts;

public class LabelledSeries {
}
