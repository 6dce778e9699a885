package com.alvero.ak.ad.graph;

import javax.swing.JPanel;

public class Chart<RecordType> extends JPanel {
}
