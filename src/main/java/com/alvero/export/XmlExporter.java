package com.alvero.export;

public class XmlExporter {
}
