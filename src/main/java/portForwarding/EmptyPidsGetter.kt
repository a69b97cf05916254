/*
 * Maps any Long argument to an empty set, ignoring its value.
 */
package portForwarding

private object EmptyPidsGetter : (Long) -> Set<Long> {
  override fun invoke(ppid: Long): Set<Long> {
    return setOf()
  }
}
