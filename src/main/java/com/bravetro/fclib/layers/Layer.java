/*
 * Plain data record for one layer, filled by LayersManager's native getters.
 */
package com.bravetro.fclib.layers;

public class Layer {
    public int id;
    public boolean visible;
    public float opacity;
    public boolean locked;
    public String name;
}
