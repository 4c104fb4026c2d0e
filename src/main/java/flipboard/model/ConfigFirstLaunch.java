package flipboard.model;

import java.util.List;

import base.Subscription;

/**
 * What first launch offers: the sections to choose from and the ones every new user gets (phones
 * take TopicPickerDefaultSections when the server sends them).
 */
public class ConfigFirstLaunch extends Subscription {
    public List<FirstRunSection> SectionsToChooseFrom;
    public List<FirstRunSection> DefaultSections;
    public List<FirstRunSection> TopicPickerDefaultSections;
}
