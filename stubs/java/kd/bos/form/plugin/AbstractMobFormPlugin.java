package kd.bos.form.plugin;

/** Stand-in for the platform's AbstractMobFormPlugin: a form plugin of a mobile form. */
public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
