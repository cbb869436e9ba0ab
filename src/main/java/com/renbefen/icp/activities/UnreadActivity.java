package com.renbefen.icp.activities;

// The unread Kasts screen that Kast notifications open
public class UnreadActivity extends KastActivity
{
}
