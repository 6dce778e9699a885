package com.alvero.ak.ad.graph;

public class DetailPanel {
}
