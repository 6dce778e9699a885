package com.alvero.calltree;

public class TargetActions {
}
