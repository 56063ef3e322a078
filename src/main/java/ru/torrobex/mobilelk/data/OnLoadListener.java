package ru.torrobex.mobilelk.data;

/**
 * Single no-argument callback, typed as a BaseManagerInterface.
 */
public interface OnLoadListener extends BaseManagerInterface {

    /**
     * Списки данных наполнены
     * и готовы к использованию
     */
    public void onLoad();

}
