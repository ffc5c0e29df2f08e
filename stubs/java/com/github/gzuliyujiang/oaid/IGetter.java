// Stand-in for the OAID library's IGetter (com.github.gzuliyujiang.oaid): receives the device's advertising id.
package com.github.gzuliyujiang.oaid;

public interface IGetter {
    void onOAIDGetComplete(String result);

    void onOAIDGetError(Exception error);
}
