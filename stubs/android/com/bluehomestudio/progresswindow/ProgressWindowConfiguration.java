// Stand-in for bluehomestudio's progresswindow library, which is not served to this build: the
// colours of the overlay.
package com.bluehomestudio.progresswindow;

public class ProgressWindowConfiguration {

    public int backgroundColor;
    public int progressColor;
}
