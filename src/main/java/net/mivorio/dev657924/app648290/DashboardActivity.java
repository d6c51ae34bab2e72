/*
 * Answers MivorioActivity's abstract questions for a top-level screen. Up is hidden, there is no
 * parent to search and the window colour is left alone, while subclasses still supply
 * setContentView.
 */
package net.mivorio.dev657924.app648290;

/**
 * Base of the top screen: toolbar on, no Up and no parent.
 */
public abstract class DashboardActivity extends MivorioActivity {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // An empty list makes ActivityHelper.findParentClass return null.
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
