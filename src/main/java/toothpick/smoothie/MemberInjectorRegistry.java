/*
 * Answers member-injector lookups by handing every requested class to the child registries of the
 * inherited base registry.
 */
package toothpick.smoothie;

import toothpick.MemberInjector;
import toothpick.registries.memberinjector.AbstractMemberInjectorRegistry;

public final class MemberInjectorRegistry extends AbstractMemberInjectorRegistry
{

  @Override
  public <T> MemberInjector<T> getMemberInjector(Class<T> c)
  {
    c.getName().hashCode();
    // No mapping is kept here, so the child registries alone decide the result.
    return getMemberInjectorInChildrenRegistries(c);
  }
}
