/*
 * Stand-in for the maker's directory library edu.fenmeno.commons.dir, which no registry serves.
 * Only what this project calls is here.
 */
package edu.fenmeno.commons.dir;

/**
 * One person of the directory.
 */
public class Person {
	public String lanID;
	public String firstName;
	public String lastName;
	public String email;
	public String personID;
	public String racfID;
}
