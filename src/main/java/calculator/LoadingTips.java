/*
 * Holds a fixed list of four tip strings and a current index in static fields reached through the
 * single INSTANCE, so every caller shares one index. The index is stored as given, with no check
 * against the list's size.
 */
package calculator;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class LoadingTips {
    public final static LoadingTips INSTANCE = new LoadingTips();
    private static int currentTipIndex;
    private static final List loadingTips;

    public final List getLoadingTips() {
        return loadingTips;
    }

    private LoadingTips() {
    }

    public final int getCurrentTipIndex() {
        return currentTipIndex;
    }

    public final void setCurrentTipIndex(int value) {
        currentTipIndex = value;
    }

    static {
        loadingTips = CollectionsKt.listOf(new String[]{"Pengaturan awal mungkin memerlukan\n beberapa saat. Kami sedang menyiapkannya\n untuk Anda!", "Wi-Fi disarankan untuk permainan HD.", "Perbarui aplikasi ke versi terbaru untuk\n pengalaman terbaik.", "Tutup aplikasi lain agar proses unduhan\n berjalan lebih cepat."});
    }
}
