package com.renvozo.mtcpweb;

/** A page that can load its content again. */
public interface Refreshable {
    void refresh();
}
