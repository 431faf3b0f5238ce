// Stand-in for Belvedere's result callback.
package com.zendesk.belvedere;

public abstract class BelvedereCallback<E> {

    public abstract void success(E result);
}
