// Stand-in for the app store's billing service (not rebuilt here): nothing is ever bought. Only a
// test's own call to setPurchased records a purchase.
package billing;

import java.util.HashSet;
import java.util.Set;

public final class Billing {
    private static final Set<String> purchased = new HashSet<>();

    public static boolean isPurchased(String product) {
        return purchased.contains(product);
    }

    public static void setPurchased(String product, boolean bought) {
        if (bought) purchased.add(product); else purchased.remove(product);
    }
}
