package com.alvero.calltree;

public class TreeElement {
}
