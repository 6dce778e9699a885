package com.alvero.calltree;

public class Node {
}
