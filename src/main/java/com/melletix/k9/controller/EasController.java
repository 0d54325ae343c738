/*
 * Empty abstract subtype of AbstractController, declaring no members of its own.
 */
package com.melletix.k9.controller;

public abstract class EasController extends AbstractController
{
}
