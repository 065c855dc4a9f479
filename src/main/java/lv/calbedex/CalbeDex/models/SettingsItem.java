package lv.calbedex.CalbeDex.models;

/**
 * One row of the settings list. viewType is 0 for a header, 1 for a checkbox and 2 for a simple
 * row; title is a string resource id.
 */
public class SettingsItem {
    private int viewType;
    private int title;
    private String description,
            key;
    private boolean checked;
    private String enabledText,
            disabledText;
    private boolean enabled;

    /**
     * description starts as "" and enabled as true.
     */
    public SettingsItem(int viewType) {
        this.viewType = viewType;
        this.description = "";
        this.enabled = true;
    }

    public int getViewType() {
        return viewType;
    }

    public int getTitle() {
        return title;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getEnabledText() {
        return enabledText;
    }

    public void setEnabledText(String enabledText) {
        this.enabledText = enabledText;
    }

    public String getDisabledText() {
        return disabledText;
    }

    public void setDisabledText(String disabledText) {
        this.disabledText = disabledText;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
