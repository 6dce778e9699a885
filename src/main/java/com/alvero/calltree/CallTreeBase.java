package com.alvero.calltree;

public class CallTreeBase {
}
