package com.alvero.calltree;

public class TreeModelBase {
}
