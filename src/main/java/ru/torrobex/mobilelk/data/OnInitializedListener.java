package ru.torrobex.mobilelk.data;

/**
 * Single no-argument callback, typed as a BaseManagerInterface.
 */
public interface OnInitializedListener extends BaseManagerInterface {

    /**
     * Списки данных наполнены
     * и готовы к использованию
     */
    public void onInitialized();

}
