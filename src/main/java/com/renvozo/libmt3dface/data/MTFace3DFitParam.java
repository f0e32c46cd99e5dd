package com.renvozo.libmt3dface.data;

/** The fit parameters of a reconstructed face: native pointers to the expression and identity. */
public class MTFace3DFitParam {
    public long ptrExpress25;
    public long ptrExressMat25To47;
    public long ptrIdentity35;
}
