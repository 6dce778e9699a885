package com.alvero.calltree;

public class TreeNode {
}
