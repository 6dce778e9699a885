package com.alvero.charts;

public class Probe {
}
