package eltabex.legacy_2006_2.domain.dependencies;

/** An object of a 2006.2 model that other objects refer to (such as a material). */
public interface IDependedOn
{
}
