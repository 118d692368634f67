/*
 * Keeps a horizontal scroll position in a static field shared across the app; start() creates one
 * instance on first use, and creating any instance resets the value to 0.
 */
package com.mimevo.mamabear.util;

public final class SingletonUtil
{
    private static SingletonUtil self = null;
	private static int scrollXValue;

    public SingletonUtil()
    {
        scrollXValue = 0;
    }

    public static SingletonUtil start()
    {
        if(self == null)
        {
            self = new SingletonUtil();
            return self;
        }
        else
        {
            return self;
        }
    }

	public static int getScrollXValue() {
		return scrollXValue;
	}

	public static void setScrollXValue(int theScrollXValue) {
		scrollXValue = theScrollXValue;
	}
    
    
}
