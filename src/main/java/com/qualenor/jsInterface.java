/*
 * Empty marker interface that the JavaScript bridge class implements.
 */
package com.qualenor;

public interface jsInterface 
{

}
