package com.alvero.collections.primitive;

/**
 * Element of a NodeList: the links live in the element itself.
 */
public class ListNode {
  ListNode prev;
  ListNode next;
}
