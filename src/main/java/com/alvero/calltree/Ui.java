package com.alvero.calltree;

public class Ui {
}
