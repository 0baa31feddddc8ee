/*
 * Subclass that overrides c() and adds j() and k(), each returning a fixed integer.
 */
package cn.aigestudio.datepicker.a.d;

public class b extends a {
    @Override
    public int c() {
        return -13007421;
    }

    public int j() {
        return -293042040;
    }

    public int k() {
        return 1354006898;
    }
}
