/*
 * Three choices for moving data: no transfer, plain transfer, or compressed transfer.
 */
package com.alvero.ak.actions2;

public enum TransferMode {
  NO_TRANSFER,
  TRANSFER,
  TRANSFER_COMPRESSED
}
