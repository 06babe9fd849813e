/*
 * Lets any number of DeviceListeners be combined into one listener that can be passed around as a
 * single value. Multicaster nodes form an immutable binary tree with final first and second
 * fields. add and remove return a new root rather than changing a node, and event fans out
 * depth-first, first child before second. Both null and the shared NULL instance count as "no
 * listener" everywhere.
 */
package zeyt.mw;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface DeviceListener
{
	/**
	 * Shared no-op listener; the helpers recognise it by identity as the empty value.
	 */
	DeviceListener NULL = new Base();
	void event(String eventType, Object eventParam);

	public class Base implements DeviceListener {
		public void event(String eventType, Object eventParam){}
	}

	/**
	 * Forwards each event to whatever getWrappedListener returns at the moment the event arrives.
	 */
	public abstract class Wrapper implements DeviceListener {
		public abstract DeviceListener getWrappedListener();
		public void event(String eventType, Object eventParam) {
			getWrappedListener().event(eventType, eventParam);
		}
	}

	public class Multicaster implements DeviceListener
	{
		protected final DeviceListener first, second;

		protected Multicaster(DeviceListener a, DeviceListener b){
			first = a;
			second = b;
		}

		/**
		 * A direct child match returns the other child. Otherwise the removal recurses into both
		 * sides; if neither side changed, the same node is returned. Removing B from (A,(B,C))
		 * turns the second branch into C and rebuilds the tree as (A,C).
		 */
		protected DeviceListener remove(DeviceListener oldListener){
			if (oldListener == first)
				return second;
			if (oldListener == second)
				return first;
			DeviceListener a2 = removeInternal(first, oldListener);
			DeviceListener b2 = removeInternal(second, oldListener);
			if (a2 == first && b2 == second)
				return this; // it's not here

			return addInternal(a2, b2);
		}

		public void event(String eventType, Object eventParam){
			first.event(eventType, eventParam);
			second.event(eventType, eventParam);
		}

		public static DeviceListener add(DeviceListener a, DeviceListener b){
			return addInternal(a, b);
		}

		/**
		 * Returns a unchanged when b is already anywhere in its tree, found by identity or equals,
		 * so the same listener is not chained twice.
		 */
		public static DeviceListener addOnce(DeviceListener a, DeviceListener b){
			if (!hasInternal(a, b)){
				return addInternal(a, b);
			}else{
				return a;
			}
		}

		public static DeviceListener remove(DeviceListener l, DeviceListener oldl){
			return removeInternal(l, oldl);
		}

		public boolean has(DeviceListener oldl){
			return hasInternal(first, oldl) || hasInternal(second, oldl);
		}

		/**
		 * Collapses empty sides: (NULL,A) gives A, (null,null) gives NULL, and only two real
		 * listeners produce a new node.
		 */
		protected static DeviceListener addInternal(DeviceListener a, DeviceListener b){
			if (a == null || a == NULL){
				if (b == null || b == NULL)
					return NULL;
				else
					return b;
			}

			if (b == null || b == NULL)
				return a;

			return new Multicaster(a, b);
		}

		/**
		 * A leaf matches by identity or equals and becomes NULL. A Multicaster delegates to its
		 * own remove, and a non-matching leaf comes back unchanged.
		 */
		protected static DeviceListener removeInternal(DeviceListener l, DeviceListener oldl){
			if (oldl == null || oldl == NULL)
				return l;

			if (l == null || l == NULL || l == oldl || l.equals(oldl))
				return NULL;

			if (l instanceof Multicaster)
				return ((Multicaster)l).remove(oldl);

			return l;
		}

		protected static boolean hasInternal(DeviceListener l, DeviceListener oldl){
			if (oldl == null || oldl == NULL)
				return false;

			if (l == null || l == NULL)
				return false;

			if (l == oldl || l.equals(oldl))
				return true;

			if (l instanceof Multicaster)
				return ((Multicaster)l).has(oldl);

			return false;
		}

		/**
		 * Counts real leaves recursively; (A,(B,NULL)) cannot occur because addInternal drops
		 * empties, so A plus B gives 2.
		 */
		public static int getListenerCount(DeviceListener l) {
			if (l instanceof Multicaster) {
				Multicaster mc = (Multicaster)l;
				return getListenerCount(mc.first) + getListenerCount(mc.second);
			}

			return (l == null || l == NULL) ? 0 : 1;
		}

		public static void populateListenerArray(Collection<DeviceListener> list, DeviceListener l) {
			populateListenerArray(list, l, null);
		}

		/**
		 * Walks the tree depth-first in event order. When componentClass is given, only leaves
		 * assignable to it are collected.
		 */
		public static void populateListenerArray(Collection<DeviceListener> list, DeviceListener l, Class<?> componentClass) {
			if (l instanceof Multicaster) {
				Multicaster mc = (Multicaster)l;
				populateListenerArray(list, mc.first, componentClass);
				populateListenerArray(list, mc.second, componentClass);
			} else if (l != null && l != NULL && (componentClass == null || componentClass.isAssignableFrom(l.getClass()))) {
				list.add(l);
			}
		}

		public static List<DeviceListener> getListeners(DeviceListener l) {
			List<DeviceListener> list = new ArrayList<DeviceListener>();
			populateListenerArray(list, l, null);
			return list;
		}

		public static List<DeviceListener> getListeners(DeviceListener l, Class<?> componentClass) {
			List<DeviceListener> list = new ArrayList<DeviceListener>();
			populateListenerArray(list, l, componentClass);
			return list;
		}

	}
}
