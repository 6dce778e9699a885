package com.alvero.calltree;

public class CallNodeData {
}
