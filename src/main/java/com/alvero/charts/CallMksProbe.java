package com.alvero.charts;

public class CallMksProbe {
}
