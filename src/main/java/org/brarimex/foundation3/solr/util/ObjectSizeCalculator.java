/*
 * Estimates how many bytes an object graph takes in memory. Sizes are added up while walking every
 * object reachable through instance fields and object array elements. The walk is iterative: each
 * object's unvisited references go into a Node on an explicit stack, and calculateBytes works
 * through the stack until it is empty. An identity set makes each object count once. Layout
 * figures are fixed for 64-bit HotSpot or OpenJDK below 17, and newInstance refuses other VMs. An
 * instance keeps walk state in fields, so calls must not overlap.
 */
package org.brarimex.foundation3.solr.util;

import com.google.common.collect.Sets;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class ObjectSizeCalculator {

	static class Node {
		/**
		 * Holds a snapshot of references still to visit, with point as the index of the next one.
		 */
		Object[] array;
		int point = 0;

		public Node(Object[] array) {
			this.array = array;
		}
	}

	public static ObjectSizeCalculator newInstance() {
		String vmName = System.getProperty("java.vm.name");
		String dataModel = System.getProperty("sun.arch.data.model");
		String strVmVersion = System.getProperty("java.vm.version");
		String version = "";
		// Only the leading digits count, so "11.0.2" gives 11 and "1.8.0_292" gives 1. A version
		// string starting with a non-digit makes parseInt throw NumberFormatException.
		for (char c : strVmVersion.toCharArray()) {
			if (c >= '0' && c <= '9') {
				version += c;
			} else {
				break;
			}
		}

		int vmVersion = Integer.parseInt(version);
		if (vmName != null && (vmName.startsWith("Java HotSpot(TM)") || vmName.startsWith("OpenJDK")) && "64".equals(dataModel) && vmVersion < 17) {
			return new ObjectSizeCalculator();
		} else {
			throw new UnsupportedOperationException();
		}
	}

	private static long padded(long val, int header, int padding) {
		// Rounds header plus value up to a multiple of padding. For example, padded(5, 12, 8) is
		// (5+12+7)/8*8, which is 24.
		return (val + header + padding - 1) / padding * padding;
	}

	private static long size(Class<?> type) {
		if (!type.isPrimitive()) {
			// Every reference counts 4 bytes, whatever its target.
			return 4L;
		}

		if (type == boolean.class || type == byte.class) {
			return 1L;
		}

		if (type == char.class || type == short.class) {
			return 2L;
		}

		if (type == int.class || type == float.class) {
			return 4L;
		}

		if (type == long.class || type == double.class) {
			return 8L;
		}

		throw new RuntimeException();
	}

	private final int ARRAY_HEADER = 16;

	private final int OBJECT_HEADER = 12;

	private final int OBJECT_PADDING = 8;

	private final int SUPERCLASS_PADDING = 4;

	private final Stack<Node> _stack = new Stack<Node>();

	private final Set<Object> _visited = Sets.newIdentityHashSet();

	private final List<Object> _buffer = new ArrayList<Object>();

	private long _size = 0;

	ObjectSizeCalculator() {

	}

	public String calculate(Object obj) {
		// Each step divides by 1024 only while the value exceeds 1024, so 1536 bytes gives
		// "1.50K".
		float b = calculateBytes(obj);

		char c = 'B';

		if (b > 1024) {
			b /= 1024.0f;
			c = 'K';
		}

		if (b > 1024) {
			b /= 1024.0f;
			c = 'M';
		}

		if (b > 1024) {
			b /= 1024.0f;
			c = 'G';
		}

		return String.format("%.2f%s", b, c);
	}

	public long calculateBytes(Object obj) {
		try {
			_size = 0;
			node(obj);

			while (!_stack.isEmpty()) {
				Node node = _stack.peek();

				if (node.point >= node.array.length) {
					_stack.pop();
					continue;
				}

				// The element is visited before point advances. A nested array or object pushes
				// its own Node, which is then processed first, giving a depth-first walk.
				node(node.array[node.point]);
				node.point++;
			}

			return _size;

		} finally {
			// Clearing in finally resets the walk state even when reflection throws.
			_stack.clear();
			_visited.clear();
			_buffer.clear();
		}

	}

	private long extract(Object obj, Class<?> clazz) {
		long result = 0;

		for (Field f : clazz.getDeclaredFields()) {

			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}

			Class<?> type = f.getType();

			result += size(type);

			if (!type.isPrimitive()) {
				f.setAccessible(true);

				try {
					Object tempObj = f.get(obj);

					// An object already in the buffer is not marked visited here and may be added
					// twice, but node() skips it the second time.
					if (tempObj != null && !_visited.contains(tempObj)) {
						_buffer.add(tempObj);
					}

				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}

			}
		}

		return result;
	}

	private void node(Object obj) {

		if (obj == null || _visited.contains(obj)) {
			return;
		}

		_visited.add(obj);

		Class<?> clazz = obj.getClass();

		if (clazz.isArray()) {
			Class<?> componentType = clazz.getComponentType();

			int length = Array.getLength(obj);
			// An int[3] counts 16 + 12 bytes, padded to 32. Primitive arrays push no Node.
			_size += padded(length * size(componentType), ARRAY_HEADER, OBJECT_PADDING);

			if (!componentType.isPrimitive() && length > 0) {
				Node node = new Node((Object[]) obj);
				_stack.add(node);
			}
		} else {

			// The buffer collects references from this class and every superclass, and toArray
			// copies it into the Node. That copy lets the next object clear the buffer without
			// affecting entries already on the stack.
			_buffer.clear();
			long tempSize = extract(obj, clazz);

			for (Class<?> sc = clazz.getSuperclass(); sc != null; sc = sc.getSuperclass()) {
				long extract = extract(obj, sc);
				// Each superclass's fields are rounded to 4 bytes, so 5 bytes count as 8, before
				// the header and 8-byte padding are applied to the total.
				tempSize += padded(extract, 0, SUPERCLASS_PADDING);
			}

			_size += padded(tempSize, OBJECT_HEADER, OBJECT_PADDING);

			if (!_buffer.isEmpty()) {
				Node node = new Node(_buffer.toArray());
				_stack.add(node);
			}
		}

	}
}
