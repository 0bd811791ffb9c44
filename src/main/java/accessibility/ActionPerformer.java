/*
 * Contract for applying an action to a view and returning a boolean; the action kinds are empty
 * abstract subclasses of BaseAction, used only as types.
 */
package accessibility;

import android.view.View;

public interface ActionPerformer {

    abstract class BaseAction {

    }

    abstract class ScrollAction extends BaseAction {
    }

    abstract class ClickAction extends BaseAction {
    }

    abstract class SelectAction extends BaseAction {
    }

    abstract class HoverAction extends BaseAction {
    }

    abstract class FocusAction extends BaseAction {
    }

    abstract class ExpandAction extends BaseAction {
    }

    abstract class DismissAction extends BaseAction {
    }

    boolean perform(View view, BaseAction action);
}
