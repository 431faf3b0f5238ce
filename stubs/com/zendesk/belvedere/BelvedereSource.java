// Stand-in for Belvedere's picker sources.
package com.zendesk.belvedere;

public enum BelvedereSource {
    Gallery, Camera
}
