/*
 * Wraps a public method, found by reflection on an object or on a Class for static methods, so it
 * can be invoked later with an argument array. execute pushes the callback onto a per-thread stack
 * while the method runs. That lets the invoked code fetch it through getCurrentCallback and read
 * any Map attached with setData.
 */
package com.alneza.smartliving.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Stack;

public class Callback {
    static ThreadLocal<Stack<Callback>> _thLocal = new ThreadLocal<Stack<Callback>>();
    Object _target;
    Method _method;
    Map _data;

    public Callback(Object target, String methodName, Class ... _paramTypes) {
        try {
            this._target = target;

            // A Class target means a static method is looked up on that class; invoke ignores the
            // target object for static methods.
            if (this._target instanceof Class) {
                this._method = ((Class)(this._target)).getMethod(methodName, _paramTypes);
            }
            else {
                this._method = this._target.getClass().getMethod(methodName, _paramTypes);
            }
        } catch (NoSuchMethodException e) {
            // An unknown method name or parameter list fails at once, while a null target is only
            // printed and leaves _method null.
            throw new IllegalArgumentException(e);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public Object execute(Object... _params) {
        Stack<Callback> stack = _thLocal.get();

        if (stack == null) {
            stack = new Stack<Callback>();
            _thLocal.set(stack);
        }

        // Nested execute calls stack up, so getCurrentCallback returns the innermost callback on
        // this thread.
        stack.push(this);

        Object retValue = null;

        try {
            // Exceptions thrown by the target method are printed and execute returns null.
            retValue = _method.invoke(this._target, _params);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        stack.pop();

        return retValue;
    }

    public void setData(Map _data) {
        this._data = _data;
    }

    public Map getData() {
        return this._data;
    }

    public Method getMethod() {
        return this._method;
    }

    public static Callback getCurrentCallback() {
        Stack<Callback> stack = _thLocal.get();

        if (stack == null || stack.isEmpty())
            return null;

        return stack.peek();
    }

    private String printTypes(Object[] _params) {
        String value = "";

        int i = 0;
        for (Object p : _params) {
            if (i++ > 0)
                value += "|";
            if (p instanceof Class) {
                value += ((Class)p).getName();
            } else {
                value += p.getClass().getName();
            }
        }

        return value;
    }

    @Override
    public String toString() {
        return _method.getName();
    }
}
