/*
 * A package-private interface that declares no constants or methods.
 */
package com.seldevan.mer.order;

interface OrderTag {
}
