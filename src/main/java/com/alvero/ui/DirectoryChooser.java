package com.alvero.ui;

public class DirectoryChooser { public enum InstallDirKind { OTHER_DIR } }
