/*
 * Holds the name of the app's own C2D_MESSAGE permission.
 */
package com.jalsalio.impactapp;

public final class Manifest { 
 	public final static class permission { 
 		public final static String C2D_MESSAGE = "com.jalsalio.impactapp.permission.C2D_MESSAGE"; 	} 
 }
